package com.melritec.nsh;

/** What the program hands each component: its size and its events go to JS as its element's. */
final class NshComponentContext {
  /** Event types: the component's size in dp, and an event it emits. */
  private static final int SIZE = 93;
  private static final int EMIT = 94;

  private final Mounter mounter;
  private final int id;

  NshComponentContext(Mounter mounter, int id) {
    this.mounter = mounter;
    this.id = id;
  }

  void setSize(float width, float height) {
    mounter.eventMap(id, SIZE, new String[] {"width", "height"}, new Object[] {(double) width, (double) height});
  }

  void emit(String name, Object payload) {
    mounter.eventMap(id, EMIT, new String[] {"name", "payload"}, new Object[] {name, payload});
  }
}
