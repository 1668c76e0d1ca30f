package com.google.firebase.heartbeatinfo;

import java.util.Set;

public class HeartBeatInfoStorage_$$ExternalSynthetic0 {
  /**
   * Creates a new read-only Set instance containing the passed-in object. Null objects are not
   * allowed.
   */
  public static Set m0(Object item) {
    // A null item fails the requireNonNull check in that m0.
    return HeartBeatInfoStorage_$$ExternalSynthetic1.m0(new Object[]{item});
  }
}
