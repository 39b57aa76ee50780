/*
 * Empty final class with no fields, methods or behavior.
 */
package com.lannenia;

public final class RNLanneNiaModule$$ExternalSyntheticApiModelOutline0 {
}
