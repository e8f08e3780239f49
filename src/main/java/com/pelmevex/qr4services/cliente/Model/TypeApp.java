package com.pelmevex.qr4services.cliente.Model;

/**
 * <b>TypeApp</b>
 * <p>
 * Enumeración para seleccionar el tipo de aplicación que inicia el usuario
 */
public enum TypeApp {
    /**
     * App usuario final
     */
    User,
    /**
     * App trabajador organización
     */
    Gestor
}
