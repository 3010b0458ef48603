package com.melritec.nsh;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native core (C/C++ behind JNI, not in this repo): Robolectric shadows of the
 * static natives of Activities and Mounter. Each call is recorded in order with its arguments;
 * wants answers from the (id, type) pairs that the caller says JS listens to.
 */
public final class NativeCore {
  /** One call that crossed to the core: the native's name and its arguments. */
  public static final class Call {
    public final String name;
    public final Object[] args;

    Call(String name, Object... args) {
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      return name + Arrays.deepToString(args);
    }
  }

  public static final List<Call> calls = new ArrayList<>();
  private static final Set<List<Integer>> listened = new HashSet<>();

  private NativeCore() {}

  /** JS listens for events of {@code type} on element {@code id}. */
  public static void listen(int id, int type) {
    listened.add(List.of(id, type));
  }

  private static void record(String name, Object... args) {
    calls.add(new Call(name, args));
  }

  /** Forgets the calls and the listened pairs. */
  public static void reset() {
    calls.clear();
    listened.clear();
  }

  @Implements(Activities.class)
  public static final class OfActivities {
    @Implementation
    protected static void nativeResult(long key, int code, Intent data, String status, String message) {
      record("nativeResult", key, code, data, status, message);
    }
  }

  @Implements(Mounter.class)
  public static final class OfMounter {
    @Implementation
    protected static boolean nativeWants(int id, int type) {
      return listened.contains(List.of(id, type));
    }

    @Implementation
    protected static void nativeEvent(int id, int type) {
      record("event", id, type);
    }

    @Implementation
    protected static void nativeEventText(int id, int type, String text, double x, double y, double z) {
      record("event", id, type, text, x, y, z);
    }

    /** Recorded as the id, the type and the payload as a map. */
    @Implementation
    protected static void nativeEventMap(int id, int type, String[] keys, Object[] values) {
      Map<String, Object> payload = new LinkedHashMap<>();
      for (int i = 0; i < keys.length; i++) payload.put(keys[i], values[i]);
      record("eventMap", id, type, payload);
    }
  }
}
