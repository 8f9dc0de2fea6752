/*
 * Declares one lookup that returns a student's UUID as a string.
 */
package com.dorvinix.app.util;

public interface IStundent {
	/**
	 * 查询学生UUID的接口
	 */
	public String getUUID();
}
