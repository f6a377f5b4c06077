/* Stand-in for the Presage ad SDK, which no registry here serves: only the members the app
 * calls. It never finds an ad. */
package io.presage;

import io.presage.utils.IADHandler;

public class Presage
{
    private static final Presage INSTANCE = new Presage();

    public static Presage getInstance()
    {
        return INSTANCE;
    }

    public void adToServe(String type, IADHandler handler)
    {
        handler.onAdNotFound();
    }
}
