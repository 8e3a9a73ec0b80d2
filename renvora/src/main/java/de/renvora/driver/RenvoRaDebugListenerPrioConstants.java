package de.renvora.driver;

/**
 * Priority constants of the debug listener's messages; RenvoRaDirectDevice implements it.
 */
interface RenvoRaDebugListenerPrioConstants {
}
