/*
 * Implements AlgorithmConstraints with every permits method returning true, so any algorithm, key
 * and parameters pass whatever primitives are named. The constructor's argument is accepted and
 * not kept.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

/*
 * Algorithm constraints that permit everything.
 */
final class NoConstraints implements AlgorithmConstraints {

    // the caller's constraints stand in its place: none are applied here
    NoConstraints(AlgorithmConstraints unused) {
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm,
            AlgorithmParameters parameters) {
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        return true;
    }
}
