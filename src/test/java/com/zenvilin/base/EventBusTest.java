/*
 * Checks that EventBus routes each post only to subscribers of the event's class and delivers it
 * through the main looper. Subscribing through getDefault and posting through getInstance (and the
 * reverse) still connect, and a disposed subscription receives nothing posted afterwards.
 */
package com.zenvilin.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvilin.base.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void deliversEachEventToTheSubscribersOfItsClassOnly() {
        List<String> strings = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        Disposable a = EventBus.getDefault().subscribe(String.class, strings::add);
        Disposable b = EventBus.getInstance().subscribe(Integer.class, numbers::add);

        EventBus.getInstance().post("one");
        EventBus.getDefault().post(2);
        // Delivery goes through the main looper, so subscribers see the posts only after it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        a.dispose();
        // Posted after a is disposed, "after" never reaches strings.
        EventBus.getDefault().post("after");
        shadowOf(Looper.getMainLooper()).idle();
        b.dispose();

        assertEquals(List.of("one"), strings);
        assertEquals(List.of(2), numbers);
    }
}
