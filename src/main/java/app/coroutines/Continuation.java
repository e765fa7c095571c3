/*
 * Pairs a g_2 context getter with resumeWith, which receives a single Object result.
 */
package app.coroutines;

import app.coroutines.g_2;

public interface Continuation
{
	g_2 getContext();
	void resumeWith(Object result);
}
