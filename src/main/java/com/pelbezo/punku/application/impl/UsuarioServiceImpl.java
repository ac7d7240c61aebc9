/*
 * Implements UsuarioService over a single UsuarioRepository built from the supplied PunkuDBHelper.
 * Adding and updating both go through the same store call after a null check, differing only in
 * the error message. Lookups delegate to the repository, and validarUsuario compares the access
 * key against the first stored user only.
 */
package com.pelbezo.punku.application.impl;

import com.pelbezo.punku.R;
import com.pelbezo.punku.application.UsuarioService;
import com.pelbezo.punku.domain.model.usuario.Usuario;
import com.pelbezo.punku.domain.model.usuario.UsuarioRepository;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.ormlite.PunkuDBHelper;
import com.pelbezo.punku.infrastructure.persistence.ormlite.UsuarioRepositoryImpl;

import java.util.List;

public class UsuarioServiceImpl implements UsuarioService {

    private final UsuarioRepository usuarioRepository;

    /**
     * The repository is created once here and held for the service's lifetime; a null helper
     * throws first.
     */
    public UsuarioServiceImpl(PunkuDBHelper punkuDBHelper){
        if(punkuDBHelper == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.warning_ContextoNulo));

        usuarioRepository = new UsuarioRepositoryImpl(punkuDBHelper);
    }

    @Override
    public Usuario addNewUsuario(Usuario usuario){
        if(usuario == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.dropbox_warning_NoSePuedeAgregarEntidadNula));

        usuarioRepository.store(usuario);

        return usuario;
    }

    @Override
    public void updateUsuario(Usuario usuario){
        if(usuario == null)
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.dropbox_warning_NoSePuedeActualizarEntidadNula));

        usuarioRepository.store(usuario);
    }

    @Override
    public void removeUsuario(Usuario usuario){
        usuarioRepository.remove(usuario);
    }



    public Usuario findUsuario(int id){
        return usuarioRepository.find(id);
    }

    /**
     * Searches through findByFilters with the name as the first filter and the second filter left
     * null.
     */
    public Usuario findUsuarioByNombre(String nombreUsuario){
        return usuarioRepository.findByFilters(nombreUsuario,null);
    }

    public Usuario findUsuarioByTarjeta(String nroTarjeta){
        return usuarioRepository.findByFilters(nroTarjeta,null);
    }


    /**
     * Returns the first user the repository finds, not one selected by id.
     */
    public Usuario findUsuario(){
        return usuarioRepository.findFirst();
    }

    /**
     * The comparison ignores case by lowering both strings, so a stored "Clave1" accepts "CLAVE1".
     * With no stored user it returns false. claveAcceso must not be null, because toLowerCase is
     * called on it.
     */
    public boolean validarUsuario(String claveAcceso){

        Usuario usuario =  usuarioRepository.findFirst();

        return usuario != null && usuario.getClaveAcceso().toLowerCase().equals(claveAcceso.toLowerCase());
    }

    @Override
    public List<Usuario> findUsuarios(){
        return usuarioRepository.findAll();
    }

}
