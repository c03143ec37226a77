package app.raltavik.data

import app.raltavik.domain.ActiveAction

/** Se lanza cuando ya existe una acción activa. */
class ActiveActionConflictException(val active: ActiveAction) :
    Exception("Active action exists: ${active.type}")
