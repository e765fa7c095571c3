/*
 * Holds a g_2.c_2 key passed to the constructor and returns it from getKey; each of the other four
 * overrides forwards to a matching static helper on g_2.b_2.a_2, passing this as the first
 * argument.
 */
package app.coroutines;

import H3.p_2;

import I3.l_2;

import app.coroutines.g_2;

public abstract class AbstractContextElement implements g_2.b_2
{
  private final g_2.c_2 key;

  public AbstractContextElement(g_2.c_2 key) {
	l_2.e(key, "key");

	this.key = key;
  }

  @Override
  public Object A(Object paramR, p_2 operation) {
	return g_2.b_2.a_2.a(this, paramR, operation);
  }

  @Override
  public g_2 I(g_2.c_2 key) {
	return g_2.b_2.a_2.c(this, key);
  }

  @Override
  public g_2 b0(g_2 context) {
	return g_2.b_2.a_2.d(this, context);
  }

  @Override
  public g_2.b_2 e(g_2.c_2 key) {
	return g_2.b_2.a_2.b(this, key);
  }

  @Override
  public g_2.c_2 getKey() {
	return this.key;
  }
}
