// Stand-in for Cocos2d-x's Cocos2dxLuaJavaBridge: there is no Lua state, so each call to a Lua
// function is printed and kept in CALLS as "id:value" for a run to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge
{
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public static void callLuaFunctionWithString(int luaFunctionId, String value)
	{
		System.out.println("Lua <- " + luaFunctionId + ": " + value);
		CALLS.add(luaFunctionId + ":" + value);
	}
}
