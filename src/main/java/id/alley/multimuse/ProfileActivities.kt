/*
 * One activity class per profile 1..10. Each is declared in the manifest with a process of its own
 * (":profile<N>"), because Android lets a process choose its WebView data folder only once, so every
 * profile keeps its own Muse login.
 */
package id.alley.multimuse

class ProfileActivity1 : ProfileActivity()
class ProfileActivity2 : ProfileActivity()
class ProfileActivity3 : ProfileActivity()
class ProfileActivity4 : ProfileActivity()
class ProfileActivity5 : ProfileActivity()
class ProfileActivity6 : ProfileActivity()
class ProfileActivity7 : ProfileActivity()
class ProfileActivity8 : ProfileActivity()
class ProfileActivity9 : ProfileActivity()
class ProfileActivity10 : ProfileActivity()

/** The activity class of profile [n] (1..10), which runs in that profile's own process. */
fun profileActivityClass(n: Int): Class<out ProfileActivity> = listOf(
    ProfileActivity1::class.java, ProfileActivity2::class.java, ProfileActivity3::class.java, ProfileActivity4::class.java,
    ProfileActivity5::class.java, ProfileActivity6::class.java, ProfileActivity7::class.java, ProfileActivity8::class.java,
    ProfileActivity9::class.java, ProfileActivity10::class.java)[n - 1]
