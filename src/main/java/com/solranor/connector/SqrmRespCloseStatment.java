package com.solranor.connector;

/**
 * The answer of closeStatement: only an error, if any.
 */
class SqrmRespCloseStatment extends SqrmJsonResponse {
}
