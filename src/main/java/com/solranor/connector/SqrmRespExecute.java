package com.solranor.connector;

/**
 * The answer of execute: only an error, if any.
 */
class SqrmRespExecute extends SqrmJsonResponse {
}
