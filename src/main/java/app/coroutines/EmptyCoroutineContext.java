package app.coroutines;

import H3.p_2;

import I3.l_2;

import java.io.Serializable;

import app.coroutines.g_2;

public final class EmptyCoroutineContext implements g_2, Serializable {
  public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();
  private EmptyCoroutineContext() {}

  // Deserializing hands back the single instance.
  private Object readResolve() {
    return INSTANCE;
  }
  @Override
  public Object A(Object initial, p_2 operation) {

    l_2.e(operation, "operation");

    return initial;
  }

  @Override
  public g_2.b_2 e(g_2.c_2 key) {

    l_2.e(key, "key");

    return null;
  }

  @Override
  public g_2 I(g_2.c_2 key) {

    l_2.e(key, "key");

    return this;
  }

  @Override
  public g_2 b0(g_2 context) {

    l_2.e(context, "context");

    return context;
  }

  @Override
  public int hashCode()
  {
    // A constant hash matches there being a single shared instance.
    return 0;
  }

  @Override
  public String toString()
  {
    return "EmptyCoroutineContext";
  }
}
