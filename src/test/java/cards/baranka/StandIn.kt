package cards.baranka

import standin.ApiStandInServer

/** The stand-in API server of stubs/server, started once for all tests on a free local port. */
object StandIn {
    val server: ApiStandInServer by lazy { ApiStandInServer.start(0) }
}
