package com.dorrevex;

// ProcedureTally -- how many times a procedure was seen

public class ProcedureTally
{

  public int count;

}
