/*
 * Runs a shell script and reads its standard output line by line, keeping one child process in
 * shared static state between from and reap.
 */
package com.dorrevex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;
import javax.servlet.util.Unchecked;

// Pipe -- very simple unidirectional pipes 

public class Pipe extends BufferedReader {

static Process process;

public static Pipe from(String s) {
  // A previous process is reaped first, so only one pipe runs at a time.
  if( process != null ) reap();
  try {
    // the script goes to the shell's input, so none of it shows in the process list
    String[] cmd = {"sh"};
    process = Runtime.getRuntime().exec(cmd);
    OutputStream script = process.getOutputStream();
    // Closing the shell's input marks the end of the script so sh can finish.
    script.write(s.getBytes());
    script.close();
  }
  catch (IOException x) {
    x.printStackTrace();
    process = null;
    throw new Unchecked(x, "Pipe open fails: " + s);
  }
  return new Pipe(new InputStreamReader(process.getInputStream()));
}
 
Pipe(InputStreamReader r) {
  super(r);
}

/**
 * Waits for exit and returns its status, or -1 when interrupted; call it after reading the output.
 */
public static int reap() {
  try { 
    process.waitFor(); 
    process.destroy();
    return process.exitValue();
  }
  catch(InterruptedException x) {
    System.err.println("Pipe process interrupted: " + x.getMessage());
    process = null;
    return -1;
  }
}

/**
 * The caller's array must be at least v.size() long.
 */
public static Object[] toArray(Vector v, Object[] array) {
  for( int i = 0; i < v.size(); i++ )
    array[i] = v.elementAt(i);
  return array;
}

}
