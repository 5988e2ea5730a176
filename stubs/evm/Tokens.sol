// SPDX-License-Identifier: MIT
// Stand-in contracts for the public EVM RPC nodes (tests and the start command): a plain ERC-20,
// ERC-721 and ERC-1155 that stubs/evm.js compiles at start, deploys, and copies to the token
// addresses the app names. Only the members the app and Uniswap V2 call, plus a minter-only mint.
pragma solidity ^0.8.20;

contract StubERC20 {
    mapping(address => uint256) public balanceOf;                      // slot 0
    mapping(address => mapping(address => uint256)) public allowance;  // slot 1
    uint256 public totalSupply;                                        // slot 2
    string public name;                                                // slot 3
    string public symbol;                                              // slot 4
    uint8 public decimals;                                             // slot 5
    address public minter;                                             // slot 5 (packed)

    event Transfer(address indexed from, address indexed to, uint256 value);
    event Approval(address indexed owner, address indexed spender, uint256 value);

    constructor(string memory n, string memory s, uint8 d) {
        name = n; symbol = s; decimals = d; minter = msg.sender;
    }

    function mint(address to, uint256 v) external {
        require(msg.sender == minter, "not minter");
        totalSupply += v;
        balanceOf[to] += v;
        emit Transfer(address(0), to, v);
    }

    function transfer(address to, uint256 v) external returns (bool) {
        _move(msg.sender, to, v);
        return true;
    }

    function transferFrom(address from, address to, uint256 v) external returns (bool) {
        uint256 a = allowance[from][msg.sender];
        if (a != type(uint256).max) {
            require(a >= v, "ERC20: insufficient allowance");
            allowance[from][msg.sender] = a - v;
        }
        _move(from, to, v);
        return true;
    }

    function approve(address spender, uint256 v) external returns (bool) {
        allowance[msg.sender][spender] = v;
        emit Approval(msg.sender, spender, v);
        return true;
    }

    function _move(address from, address to, uint256 v) internal {
        require(to != address(0), "ERC20: transfer to the zero address");
        require(balanceOf[from] >= v, "ERC20: transfer amount exceeds balance");
        balanceOf[from] -= v;
        balanceOf[to] += v;
        emit Transfer(from, to, v);
    }
}

interface IERC721Receiver {
    function onERC721Received(address, address, uint256, bytes calldata) external returns (bytes4);
}

contract StubERC721 {
    string public name;
    string public symbol;
    address public minter;
    mapping(uint256 => address) internal owners;
    mapping(address => uint256) public balanceOf;
    mapping(uint256 => address) public getApproved;
    mapping(address => mapping(address => bool)) public isApprovedForAll;

    event Transfer(address indexed from, address indexed to, uint256 indexed tokenId);
    event Approval(address indexed owner, address indexed approved, uint256 indexed tokenId);
    event ApprovalForAll(address indexed owner, address indexed operator, bool approved);

    constructor(string memory n, string memory s) { name = n; symbol = s; minter = msg.sender; }

    function supportsInterface(bytes4 id) external pure returns (bool) {
        return id == 0x01ffc9a7 || id == 0x80ac58cd || id == 0x5b5e139f;
    }

    function ownerOf(uint256 id) public view returns (address o) {
        o = owners[id];
        require(o != address(0), "ERC721: invalid token ID");
    }

    function mint(address to, uint256 id) external {
        require(msg.sender == minter, "not minter");
        require(to != address(0) && owners[id] == address(0), "ERC721: token already minted");
        owners[id] = to;
        balanceOf[to] += 1;
        emit Transfer(address(0), to, id);
    }

    function approve(address to, uint256 id) external {
        address o = ownerOf(id);
        require(msg.sender == o || isApprovedForAll[o][msg.sender], "ERC721: not owner");
        getApproved[id] = to;
        emit Approval(o, to, id);
    }

    function setApprovalForAll(address op, bool ok) external {
        isApprovedForAll[msg.sender][op] = ok;
        emit ApprovalForAll(msg.sender, op, ok);
    }

    function transferFrom(address from, address to, uint256 id) public {
        address o = ownerOf(id);
        require(o == from, "ERC721: transfer from incorrect owner");
        require(msg.sender == o || getApproved[id] == msg.sender || isApprovedForAll[o][msg.sender],
            "ERC721: caller is not token owner or approved");
        require(to != address(0), "ERC721: transfer to the zero address");
        delete getApproved[id];
        balanceOf[from] -= 1;
        balanceOf[to] += 1;
        owners[id] = to;
        emit Transfer(from, to, id);
    }

    function safeTransferFrom(address from, address to, uint256 id) external {
        safeTransferFrom(from, to, id, "");
    }

    function safeTransferFrom(address from, address to, uint256 id, bytes memory data) public {
        transferFrom(from, to, id);
        if (to.code.length > 0) {
            require(IERC721Receiver(to).onERC721Received(msg.sender, from, id, data) == 0x150b7a02,
                "ERC721: transfer to non ERC721Receiver implementer");
        }
    }
}

interface IERC1155Receiver {
    function onERC1155Received(address, address, uint256, uint256, bytes calldata) external returns (bytes4);
}

contract StubERC1155 {
    string public name;
    string public symbol;
    address public minter;
    mapping(uint256 => mapping(address => uint256)) internal balances;
    mapping(address => mapping(address => bool)) public isApprovedForAll;

    event TransferSingle(address indexed operator, address indexed from, address indexed to, uint256 id, uint256 value);
    event ApprovalForAll(address indexed account, address indexed operator, bool approved);

    constructor(string memory n, string memory s) { name = n; symbol = s; minter = msg.sender; }

    function supportsInterface(bytes4 id) external pure returns (bool) {
        return id == 0x01ffc9a7 || id == 0xd9b67a26;
    }

    function balanceOf(address who, uint256 id) external view returns (uint256) { return balances[id][who]; }

    function setApprovalForAll(address op, bool ok) external {
        isApprovedForAll[msg.sender][op] = ok;
        emit ApprovalForAll(msg.sender, op, ok);
    }

    function mint(address to, uint256 id, uint256 v) external {
        require(msg.sender == minter, "not minter");
        balances[id][to] += v;
        emit TransferSingle(msg.sender, address(0), to, id, v);
    }

    function safeTransferFrom(address from, address to, uint256 id, uint256 v, bytes calldata data) external {
        require(from == msg.sender || isApprovedForAll[from][msg.sender], "ERC1155: caller is not token owner or approved");
        require(to != address(0), "ERC1155: transfer to the zero address");
        require(balances[id][from] >= v, "ERC1155: insufficient balance for transfer");
        balances[id][from] -= v;
        balances[id][to] += v;
        emit TransferSingle(msg.sender, from, to, id, v);
        if (to.code.length > 0) {
            require(IERC1155Receiver(to).onERC1155Received(msg.sender, from, id, v, data) == 0xf23a6e61,
                "ERC1155: transfer to non-ERC1155Receiver implementer");
        }
    }
}
