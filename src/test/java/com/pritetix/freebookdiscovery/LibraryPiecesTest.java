/*
 * Robolectric tests that each exercise one piece through its public entry point. They cover JSON
 * encoding of an object graph, the once-a-day heartbeat codes, the user agent string built from
 * registered versions, the AES round trip with a wrong-key failure, and the data binding mapper.
 * Each test builds what it needs itself. The exception is the user agent registry, which is a
 * process-wide singleton, so a version registered there stays for the rest of the JVM.
 */
package com.pritetix.freebookdiscovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.pritetix.freebookdiscovery.core.AesCipher;
import com.pritetix.freebookdiscovery.core.CipherException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * The fixture mixes a String, an int, a Date, a list of mixed values and a field left null, so
     * one encode reaches several write paths.
     */
    static final class Book {
        String title = "Optics";
        int pages = 3;
        Date added = new Date(0);
        /**
         * The list holds a String, an Integer and a Locale. One JSON array therefore uses two
         * built-in values and a registered value encoder: "physics", 2, "fr-FR".
         */
        List<Object> shelf = Arrays.asList("physics", 2, Locale.FRANCE);
        String note;
    }

    @Test
    public void jsonEncoderWritesAnObjectGraph() {
        com.google.firebase.l.i.d_2 builder = new com.google.firebase.l.i.d_2();
        // The order of the add calls is the key order in the expected JSON.
        builder.registerEncoder(Book.class, (ObjectEncoder<Book>) (book, context) -> context.add("title", book.title)
                .add("pages", book.pages).add("added", book.added).add("shelf", book.shelf).add("note", book.note));
        // A value encoder writes the Locale as one JSON string; Locale.FRANCE gives "fr-FR".
        builder.registerEncoder(Locale.class, (ValueEncoder<Locale>) (locale, context) -> context.add(locale.toLanguageTag()));

        // Expects Date(0) as "1970-01-01T00:00:00.000Z" and the unset note as an explicit null.
        String withNulls = "{\"title\":\"Optics\",\"pages\":3,\"added\":\"1970-01-01T00:00:00.000Z\",\"shelf\":[\"physics\",2,\"fr-FR\"],\"note\":null}";
        assertEquals(withNulls, builder.f().encode(new Book()));
        // With h(true), the test expects the same JSON minus the null note, name included.
        assertEquals(withNulls.replace(",\"note\":null", ""), builder.h(true).f().encode(new Book()));
        try {
            // StringBuilder has no registered encoder and is none of the built-in JSON types, so
            // the test expects an EncodingException with this exact message.
            builder.f().encode(new StringBuilder("no encoder"));
            fail();
        } catch (EncodingException expected) {
            assertEquals("Couldn't find encoder for type java.lang.StringBuilder", expected.getMessage());
        }
    }

    @Test
    public void heartbeatIsDueOnceADayForEachSdkAndForAll() {
        // Runnable::run runs any executor work on the calling thread. The application is supplied
        // as the Context component.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(RuntimeEnvironment.getApplication(), Context.class), com.google.firebase.n.d_2.b());
        HeartBeatInfo heartBeat = runtime.get(HeartBeatInfo.class);
        // The first call for an SDK expects COMBINED, meaning both its own and the global
        // heartbeat are due. The same tag right away expects NONE. A new tag expects SDK, since
        // the global one was already sent that day.
        assertEquals(HeartBeat.COMBINED, heartBeat.getHeartBeatCode("fire-app"));
        assertEquals(HeartBeat.NONE, heartBeat.getHeartBeatCode("fire-app"));
        assertEquals(HeartBeat.SDK, heartBeat.getHeartBeatCode("fire-other"));
    }

    @Test
    public void userAgentListsRegisteredVersionsAndKotlinIsDetected() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.intoSet(new com.google.firebase.q.f_2("fire-core", "20.1.0"), com.google.firebase.q.f_2.class),
                com.google.firebase.q.c_2.b());
        UserAgentPublisher userAgent = runtime.get(UserAgentPublisher.class);
        // At first only the version given as a set component appears, as name/version.
        assertEquals("fire-core/20.1.0", userAgent.getUserAgent());
        // A version added to the global registry after the publisher exists shows up on the next
        // call, appended after a space.
        com.google.firebase.q.d_2.a().c("kotlin", com.google.firebase.q.e_2.a());
        assertEquals("fire-core/20.1.0 kotlin/2.2.10", userAgent.getUserAgent());
    }

    @Test
    public void aesCipherRoundTripsAndRefusesTheWrongKey() throws Exception {
        byte[] secret = "free books".getBytes();
        // The sealed bytes must differ from the plain bytes and must decrypt back to them with the
        // same key.
        byte[] sealed = AesCipher.encrypt("0123456789abcdef", secret);
        assertTrue(!Arrays.equals(secret, sealed));
        assertArrayEquals(secret, AesCipher.decrypt("0123456789abcdef", sealed));
        try {
            // A different key must throw CipherException, not return other bytes.
            AesCipher.decrypt("fedcba9876543210", sealed);
            fail();
        } catch (CipherException expected) {
        }
    }

    @Test
    public void dataBinderMapperDependsOnTheBaseAdaptersAndKnowsRowItem() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        // The test expects exactly one dependency, the base adapters mapper.
        assertEquals(androidx.databinding.library.baseAdapters.DataBinderMapperImpl.class, mapper.collectDependencies().get(0).getClass());
        assertEquals(1, mapper.collectDependencies().size());
        assertEquals(R.layout.row_item, mapper.getLayoutId("layout/row_item"));
        // A layout key the mapper does not know gives 0.
        assertEquals(0, mapper.getLayoutId("layout/other"));
    }
}
