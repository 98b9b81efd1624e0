/*
 * Lets a type expose the BizLogger it logs through.
 */
package org.zj2.lite.helper;

public interface BizLoggerContext {
    BizLogger logger();
}
