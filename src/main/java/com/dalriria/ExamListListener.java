/*
 * Callback through which a list panel hands a chosen item, with itself as source, to its
 * observers.
 */
package com.dalriria;

public interface ExamListListener {
	public void addExam(Object _source, Object _exam);
}
