package com.aldevex.mappers;

/**
 * The name the login web service gives the login mapper: it is {@link LoginMapper}.
 */
public class LoginResponseMapper extends LoginMapper {
}
