/*
 * Single shared instance, created lazily when InstanceHolder is first accessed.
 */
package com.mivorio.dev686881.app843150;

public final class Singleton {
  private Singleton() {}

  static final class InstanceHolder {
    public static final Singleton instance = new Singleton();
  }
}
