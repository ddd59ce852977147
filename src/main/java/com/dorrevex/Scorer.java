/*
 * Contract for scoring a name against a source, given a separator.
 */
package com.dorrevex;

public interface Scorer 
{ public int score(String name, String separator, String source); }
