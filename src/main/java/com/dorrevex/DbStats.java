package com.dorrevex;

// DbStats -- space allocated and used by a database's data and log segments

public class DbStats
{

  public float dataSize;
  public float dataUsed;
  public float logSize;
  public float logUsed;

  public float dataUsage() { return dataUsed/dataSize; }
  public float logUsage() { return logUsed/logSize; }

}
