// Stand-in for Axiom (com.moulberry.axiom.exceptions.FaultyImplementationError): holds only what the mod calls.
// Thrown where code reaches a state its implementation rules out.
package com.moulberry.axiom.exceptions;

public class FaultyImplementationError extends Error {
    public FaultyImplementationError(String message) {
        super(message);
    }
}
