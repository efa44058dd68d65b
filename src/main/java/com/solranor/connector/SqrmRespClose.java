package com.solranor.connector;

/**
 * The answer of closeConnection: only an error, if any.
 */
class SqrmRespClose extends SqrmJsonResponse {
}
