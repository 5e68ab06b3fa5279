{"sign":"aHR0cDovLzEyNy4wLjAuMToxODA4MC9wYWdlLmh0bWw="}
