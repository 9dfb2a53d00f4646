/*
 * Echo methods for testing calls from native code into Java: each returns its argument unchanged,
 * so a test can check that every primitive type, strings and null cross the bridge intact. The
 * concat methods check strings built on the Java side, as in "abc" giving "abcJava".
 */
package com.telrobex.app;

/**
 * Used for jni testing purposes only.
 */
public class JniUnitTests {
	// parameterless functions
	public void void_void() {
	}

	/**
	 * True only when the caller passed a null reference.
	 */
	public boolean void_nullParam(String _shouldBeNull) {
		return _shouldBeNull == null;
	}

	// parameter and return types
	public int int_int(int _num) {
		return _num;
	}

	public short short_short(short _num) {
		return _num;
	}

	public long long_long(long _num) {
		return _num;
	}

	public float float_float(float _num) {
		return _num;
	}

	public double double_double(double _num) {
		return _num;
	}

	public byte byte_byte(byte _num) {
		return _num;
	}

	public boolean bool_bool(boolean _val) {
		return _val;
	}

	public char char_char(char _chr) {
		return _chr;
	}

	public String String_String(String _str) {
		return _str;
	}

	public String String_StringString_concat(String _str1, String _str2) {
		return _str1 + _str2;
	}

	public String String_String_appendJava(String _str) {
		return _str + "Java";
	}
}
