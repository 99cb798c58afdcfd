package com.calvitra.vtapi.services;

import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.types.dto.Role;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UserService {
	
	/**
	 * Expects the authenticated principal's credentials to hold the ApiUser. Any other credential
	 * type fails the cast.
	 */
	public ApiUser getUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return (ApiUser)authentication.getCredentials();
	}
	
	//A user can only have a single set of attributes. This method will simply return those for the first role on the user
	public String getAttribute(ApiUser user, String fieldName) {
		
		// Roles whose attributes are null are skipped. Returns null when no role has attributes,
		// or when the first such role lacks the field.
		for (Role role : user.getRoles()) {
			
			if (role.getAttributes() != null) {
				
				//TODO - this is a naive approach. It will not work is there exists multiple roles with attributes
				return role.getAttributes().get(fieldName);
			}
		}
		
		return null;
	}
}
