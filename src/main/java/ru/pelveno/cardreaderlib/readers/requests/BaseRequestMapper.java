/*
 * Empty generic base; its type parameter names the request type that a subclass produces.
 */
package ru.pelveno.cardreaderlib.readers.requests;

public class BaseRequestMapper<T>
{
}
