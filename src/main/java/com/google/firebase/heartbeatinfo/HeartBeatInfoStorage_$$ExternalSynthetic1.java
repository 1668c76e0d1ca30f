package com.google.firebase.heartbeatinfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class HeartBeatInfoStorage_$$ExternalSynthetic1 {
  /**
   * Creates a new read-only Set instance containing the passed-in objects. Null objects are not
   * allowed.
   */
  public static Set m0(Object[] args) {
    HashSet argsSet = new HashSet<>(args.length);
    for (Object arg : args) {
      Objects.requireNonNull(arg);
      // A repeated element throws instead of being merged, so the returned set's size always
      // equals args.length.
      if (!argsSet.add(arg)) {
        throw new IllegalArgumentException("duplicate element: " + arg);
      }
    }
    return Collections.unmodifiableSet(argsSet);
  }
}
