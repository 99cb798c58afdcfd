/*
 * Launches Application in a separate JVM with the test's classpath and inherited output, against
 * PostgreSQL on localhost:5432 as user postgres with an empty password. One test gives no part
 * switch and expects the process to build the v1 schema in a fresh database and exit with status
 * 0. The other switches on the gateway and every worker, then expects health to answer and exactly
 * one coordinator row in v1.process with a recent now.
 */
package com.calvitra.vtapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as its README says, in a process of its own, on the local PostgreSQL.
 */
class ApplicationStartTest {

  static final String SERVER = "jdbc:postgresql://localhost:5432/";

  @Test
  void startWithNoPartMigratesTheSchemaAndExits() throws Exception {
    // Connects to the postgres database because PostgreSQL refuses to drop the database a session
    // is connected to; recreating vtapi_start makes the migration start from an empty database on
    // every run.
    try (Connection connection = DriverManager.getConnection(SERVER + "postgres", "postgres", "")) {
      connection.createStatement().execute("DROP DATABASE IF EXISTS vtapi_start");
      connection.createStatement().execute("CREATE DATABASE vtapi_start");
    }
    // No -D switches are given, so the child sets none of the gateway or worker enable flags.
    Process process = start(List.of(), "--spring.datasource.url=" + SERVER + "vtapi_start");
    // waitFor returns false if the process is still running after three minutes, which would mean
    // it kept serving instead of exiting.
    assertTrue(process.waitFor(3, TimeUnit.MINUTES));
    assertEquals(0, process.exitValue());
    try (Connection connection = DriverManager.getConnection(SERVER + "vtapi_start", "postgres", "")) {
      ResultSet tables = connection.createStatement().executeQuery(
          "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'v1'");
      tables.next();
      // Counts the tables in schema v1 to show the migration ran; a lower bound keeps the check
      // stable if tables are added.
      assertTrue(tables.getInt(1) >= 10);
    }
  }

  @Test
  void startWithTheGatewayAndWorkersServesAndClocksIn() throws Exception {
    int port;
    // Binding to port 0 lets the operating system pick a free port, and the socket is closed
    // before the child starts so the child can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    try (Connection connection = DriverManager.getConnection(SERVER + "vtapi", "postgres", "")) {
      // Empties v1.process in the shared vtapi database so the later count sees only the row this
      // child writes.
      connection.createStatement().execute("DELETE FROM v1.process");
    }
    Process process = start(List.of("-Dvtapi.worker.gateway.enable=true", "-Dvtapi.worker.doc.enable=true",
        "-Dvtapi.worker.txt.enable=true", "-Dvtapi.worker.url.enable=true", "-Dvtapi.process.heartRate=500"),
        "--server.port=" + port);
    try {
      int status = 0;
      // Polls health once a second for up to 120 seconds, stopping early on 200 or when the child
      // dies; connection errors during start-up leave status unchanged.
      for (int i = 0; i < 120 && status != 200 && process.isAlive(); i++) {
        Thread.sleep(1000);
        try {
          HttpURLConnection connection = (HttpURLConnection) URI.create("http://localhost:" + port + "/actuator/health").toURL().openConnection();
          status = connection.getResponseCode();
        } catch (Exception exception) {
          // not up yet
        }
      }
      assertEquals(200, status);
      // Gives the child a moment after health answers, so the check below finds its coordinator
      // row refreshed within the last two seconds.
      Thread.sleep(1500);
      try (Connection connection = DriverManager.getConnection(SERVER + "vtapi", "postgres", "")) {
        ResultSet processes = connection.createStatement().executeQuery(
            "SELECT count(*) FROM v1.process WHERE coordinator AND now > current_timestamp - interval '2 seconds'");
        processes.next();
        assertEquals(1, processes.getInt(1));
      }
    } finally {
      // Runs in finally so a failed assertion still stops the child and frees its port and
      // database connections.
      process.destroy();
      process.waitFor(1, TimeUnit.MINUTES);
    }
  }

  private Process start(List<String> properties, String argument) throws Exception {
    // Reuses the running JVM's java executable; the -D switches go before -cp so the child reads
    // them as system properties, and the single argument follows the main class as a program
    // argument.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
    command.addAll(properties);
    command.addAll(List.of("-cp", System.getProperty("java.class.path"), Application.class.getName(), argument));
    return new ProcessBuilder(command).inheritIO().start();
  }
}
