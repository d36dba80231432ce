// Stand-in for the host platform's class: the user's session, through which the pages that are open are reached.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.FormHost;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with the id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.view(pageId);
    }
}
