/*
 * An ErrorHandler subclass that adds nothing and keeps its no-op behavior.
 */
package com.lanmeren.dm.handler;

public class ErrorHandlerFile extends ErrorHandler {
}
