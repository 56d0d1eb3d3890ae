package com.drarilio.payment;

public class PaymentInfo{
}
