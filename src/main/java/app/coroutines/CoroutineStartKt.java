/*
 * Builds a Continuation from block, receiver and completion via b_2.a then b_2.c, then resumes it
 * at once with m_2.a(s_2.a).
 */
package app.coroutines;

import H3.p_2;

import I3.l_2;

import u3.m_2;
import u3.s_2;

import z3.b_2;

abstract public class CoroutineStartKt
{
  public static final void startCoroutine(p_2 block, Object receiver, Continuation completion) {
    l_2.e(block, "<this>");
    l_2.e(completion, "completion");

	Continuation cok = b_2.c(b_2.a(block, receiver, completion));

	m_2.a_2 companion = m_2.n;
	  cok.resumeWith(m_2.a(s_2.a));
  }
}
