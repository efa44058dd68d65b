package com.solranor.connector;

/**
 * The answer of reconstructStatement: only an error, if any.
 */
class SqrmRespReconstructStatement extends SqrmJsonResponse {
}
