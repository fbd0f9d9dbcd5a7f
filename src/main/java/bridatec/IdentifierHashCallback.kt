package bridatec

import app.bridatec.config.BridatecUiCallback

/** The identifier-hash result callback: posts the result to the UI thread for one load token. */
internal typealias IdentifierHashCallback = BridatecUiCallback
