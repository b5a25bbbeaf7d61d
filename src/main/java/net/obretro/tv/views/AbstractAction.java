/*
 * Leanback Action keyed by an id; each concrete subclass supplies what invoke() runs.
 */
package net.obretro.tv.views;

import androidx.leanback.widget.Action;

public abstract class AbstractAction extends Action {
    public AbstractAction(long id) {
        super(id);
    }

    public abstract void invoke();
}
