/*
 * Declares storage and lookup for users, plus validarUsuario, which checks an access key; in
 * UsuarioServiceImpl, findUsuario() with no argument returns the first stored user.
 */
package com.pelbezo.punku.application;

import com.pelbezo.punku.domain.model.usuario.Usuario;

import java.util.List;

public interface UsuarioService {

    public Usuario addNewUsuario(Usuario usuario);

    public void updateUsuario(Usuario usuario);

    public void removeUsuario(Usuario usuario);

    public List<Usuario> findUsuarios();

    public Usuario findUsuario(int id);

    public Usuario findUsuarioByNombre(String nombreUsuario);

    public Usuario findUsuarioByTarjeta(String nroTarjeta);

    public Usuario findUsuario();

    public boolean validarUsuario(String claveAcceso);
}
