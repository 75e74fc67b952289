package com.renvevia.mobile;

import kotlinx.coroutines.test.TestDispatcher;

/** TestDispatcher, open to Kotlin: Kotlin may not call its internal constructor, Java may. */
public abstract class TestDispatcherBase extends TestDispatcher {
}
