package com.solrivo.blooddonors;

import com.solrivo.blooddonors.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;

/** Base of the tests that talk to the backend stand-in: fresh data for each test, the server stopped after the class. */
public abstract class StandInTest {
    @Before
    public void startStandIn() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopStandIn() {
        StubServer.stop();
    }
}
