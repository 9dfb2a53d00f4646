/*
 * Checks that IabException keeps response code 3 and its message in its result and passes message
 * and cause to the exception itself.
 */
package com.telrobex.iap.play_v3;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class IabExceptionTest {
    @Test
    public void carriesTheResultAndItsMessage() {
        IllegalStateException cause = new IllegalStateException("disconnected");
        IabException e = new IabException(3, "Billing service unavailable", cause);
        assertEquals("Billing service unavailable", e.getMessage());
        // The result holds the code in its mResponse field.
        assertEquals(3, e.getResult().mResponse);
        assertEquals("Billing service unavailable", e.getResult().getMessage());
        assertSame(cause, e.getCause());
    }
}
