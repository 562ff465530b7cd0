/*
 * Shared int size limits for model fields, for example 36 for UUID and 4000 for MAX.
 */
package com.meltatia.api;

public interface CommonModelContraints {
    int UUID = 36;
    int DEFAULT = 255;
    int MAX = 4000;

    int WALLET_ADDRESS = 42;
    int EMAIL = 255;
    int TIMEZONE = 256;
    int PHONE_NUMBER = 25;
    int POSTAL_CODE = 50;
    int FIRST_NAME = 100;
    int LAST_NAME = 250;
    int IP = 45;
}
