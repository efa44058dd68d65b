package com.solranor.connector;

/**
 * The answer of a put, sent once the binary block of rows is stored: only an error, if any.
 */
class SqrmRespPut extends SqrmJsonResponse {
}
