package be.meldavex.dbw6000.dbm;

import org.springframework.stereotype.Component;

/**
 * Settings of the link to the DBM6000 server, handed out by Server6000.getProperties().
 * The connection itself (host, port, SSL, password) is read from the GeneralOption table;
 * no caller reads a setting from here yet.
 */
@Component
public class Dbm6000Properties {
}
