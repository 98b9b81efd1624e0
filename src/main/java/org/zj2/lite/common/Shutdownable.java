/*
 * Declares a single shutdown() call for components that can be stopped.
 */
package org.zj2.lite.common;

/**
 * 可关闭的组件
 */
public interface Shutdownable {
    void shutdown();
}
