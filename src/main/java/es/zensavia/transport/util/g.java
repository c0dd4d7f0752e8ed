/*
 * Keeps one shared failure flag and message for the process. Callers set them first, then b(key)
 * logs the key as failed with that message at error level, or as cleared at info level.
 */
package es.zensavia.transport.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class g
{

    private static final Logger LOG = LoggerFactory.getLogger(g.class);

    private static final g INSTANCE = new g();

    private boolean failing;
    private String message;

    private g()
    {
    }

    public static g a()
    {
        return INSTANCE;
    }

    public boolean b()
    {
        return failing;
    }

    public void a(boolean failing)
    {
        this.failing = failing;
    }

    public void a(String message)
    {
        // The message stays set after the flag is cleared, but it is only logged while the flag is
        // set.
        this.message = message;
    }

    public void b(String key)
    {
        if (failing)
        {
            LOG.error("{}: failed: {}", key, message);
        } else
        {
            LOG.info("{}: cleared", key);
        }
    }
}
