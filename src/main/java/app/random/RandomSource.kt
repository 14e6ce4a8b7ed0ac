package app.random

import java.util.Random

/** Where the SDK takes its random numbers from. */
abstract class RandomSource {
    abstract fun random(): Random
}
