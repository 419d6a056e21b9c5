package quavovik.api.base;

/**
 * Base of every wrapper that owns a native instance. handle is -1 until init gives a live one.
 */
public abstract class RSInstanceBase {
    public long handle = -1;

    public abstract void init();

    public abstract void unInit();
}
