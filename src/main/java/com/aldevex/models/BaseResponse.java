/*
 * Empty abstract type with no members, which ResponseStatus extends.
 */
package com.aldevex.models;

public abstract class BaseResponse {

}
