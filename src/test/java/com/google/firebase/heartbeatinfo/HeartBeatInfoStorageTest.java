/*
 * Plain JUnit checks, run without Robolectric, that the sets from
 * HeartBeatInfoStorage_$$ExternalSynthetic0 and HeartBeatInfoStorage_$$ExternalSynthetic1 behave
 * as Set.of does: equal by content, read-only, and throwing on null or on a repeated item.
 */
package com.google.firebase.heartbeatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;

import org.junit.Test;

public class HeartBeatInfoStorageTest {
  @Test public void givesReadOnlySetOfItems() {
    Set<?> one = HeartBeatInfoStorage_$$ExternalSynthetic0.m0("a");
    assertEquals(Set.of("a"), one);
    assertThrows(UnsupportedOperationException.class, () -> one.clear());
    // Items given as b, a still equal Set.of("a", "b").
    assertEquals(Set.of("a", "b"), HeartBeatInfoStorage_$$ExternalSynthetic1.m0(new Object[] {"b", "a"}));
  }

  @Test public void rejectsNullAndRepeatedItems() {
    assertThrows(NullPointerException.class, () -> HeartBeatInfoStorage_$$ExternalSynthetic0.m0(null));
    assertThrows(IllegalArgumentException.class,
        () -> HeartBeatInfoStorage_$$ExternalSynthetic1.m0(new Object[] {"a", "a"}));
  }
}
