package com.dorrevex;

public interface Scorer 
{ public int score(String query, String tuple, String context); }
