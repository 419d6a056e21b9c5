/*
 * Base for the native-backed engines: adds the license handle passed to native init calls.
 */
package quavovik.api.base;

public abstract class RSInstanceTransaction extends RSInstanceBase {
    public long licHandler;
}
