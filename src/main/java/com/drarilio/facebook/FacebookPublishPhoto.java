package com.drarilio.facebook;

// Placeholder for photo publishing; FacebookProcess.postPhoto is deprecated and does nothing.
public class FacebookPublishPhoto
{
}
