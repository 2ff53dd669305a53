package com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto;

import com.mivazo.showcase.applet.utils.wigets.RunLastRunnableOnly;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Implementation of an <code>AdjustmentListener</code> for a
 * <code>JScrollBar</code> that passes the new scroll bar value to a
 * <code>ScrollTo</code>, running only the latest request.
 *
 * @see PieCategoryScrollTo
 */
public class ScrollToAdjustmentListener
    implements AdjustmentListener
{
    private ScrollTo scrollTo = null;
    private RunLastRunnableOnly runLastRunnableOnly = null;

    public ScrollToAdjustmentListener(ScrollTo scrollTo)
    {
        super();
        this.scrollTo = scrollTo;

        runLastRunnableOnly =
            new RunLastRunnableOnly();
    }

    // called on scrollbar change
    public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent)
    {
        // get the index from the scroll bar
        final int value = adjustmentEvent.getValue();

        // value is read while this event is current, so a later run still scrolls to this event's
        // position.
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    scrollTo.scrollTo(value);
                }
            };

        // The shown ScrollTo implementations hold their own runLastRunnableOnly, so a request
        // passes through two of them.
        runLastRunnableOnly.add(r);
    }
}
