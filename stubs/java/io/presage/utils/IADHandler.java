/* Stand-in for the Presage ad SDK, which no registry here serves: only the members the app
 * calls. It never finds an ad. */
package io.presage.utils;

public interface IADHandler
{
    void onAdNotFound();

    void onAdFound();

    void onAdClosed();
}
