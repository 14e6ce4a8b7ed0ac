package com.valdano.intent.sdk.core

import app.events2.ObjectFactory

/** A part that the ObjectFactory builds: init runs once after construction. */
interface ObjectFactoryInitializationStrategy {
    fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?)

    /** True when the factory keeps this instance and hands it out again. */
    fun isCachingAllowed(): Boolean
}
