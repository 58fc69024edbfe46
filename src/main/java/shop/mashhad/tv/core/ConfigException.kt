/*
 * Carries a short failure code, which also serves as the exception message.
 */
package shop.mashhad.tv.core

class ConfigException(val code: String): Exception(code)
